/*
 * Converts an id to a string, first swapping a few ids for others and then left-padding short
 * results with zeros.
 */
package com.dranotia.showImg;

public class FamilyId {

	
	public static String
	map(
		int  id
	)
	{
        // Ids 25 and 33 both become 10, 47 becomes 36 and 50 becomes 41, and any other id is kept
        // as it is.
        switch (id) {
			case 25:
			case 33:	
				 	id = 10;
					break;
			case 47:
					id = 36;
					break;
			case 50:
					id = 41;
		}
		
		// left-pad with zeros to three digits
		String ret = String.valueOf(id);
		// For example, 7 gives "007" and 41 gives "041", while results of three or more characters
		// are returned unchanged.
		switch(ret.length()){
			case 1 : 	ret = new StringBuffer("00").append(ret).toString();
						break;
			case 2 :	ret = new StringBuffer("0").append(ret).toString();
						break;
		}
		
		return ret;
}

}
