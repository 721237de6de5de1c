package com.dranotia.util;

import java.math.BigInteger;
import java.text.Collator;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * A list which sorts it's elements according to the
 * locale specific collation value.
 *
 */
public class SortedLinkedList extends LinkedList
{

    /**
     * Construct a sorted list with the specified sort order.
     * @param newAscending true to sort in ascending order, false for descending.
     */
    public SortedLinkedList( boolean newAscending )
    {
        super();
        _ascending      = newAscending;
    }

    public SortedLinkedList()
    {
        this( true );
    }

    /**
     * Positional and end inserts throw, so add(Object) alone decides order.
     */
    public void add(int location, Object object) {
        throw new UnsupportedOperationException();
    }

    public boolean add(Object object) {
        int location;
        // Order is by toString. Objects below the first go to 0, objects not below the last go to
        // the end, and equal ones go after existing equals.
        if (size() != 0 && compare(object.toString(),getFirst().toString(), _ascending)>=0) {
            if (compare(object.toString(),getLast().toString(),  _ascending)>=0) {
                location = size();
            } else {
                // Here first <= object < last, so a binary search finds the slot.
                location = compare(object,0,size()-1);
            }
        } else {
            location=0;
        }
        super.add(location, object);
        return true;
    }

    public boolean addAll(int location, Collection collection) {
        throw new UnsupportedOperationException();
    }

    public boolean addAll(Collection collection) {
         for (Iterator e=collection.iterator(); e.hasNext();) {
            add(e.next());
         }
         // Returns true whenever the collection is not empty, even though every element is always
         // added.
         return collection.size()>0;
    }

    public void addFirst(Object object) {
         throw new UnsupportedOperationException();
    }

    public void addLast(Object object) {
         throw new UnsupportedOperationException();
    }

    public Object clone() {
         SortedLinkedList c = new SortedLinkedList( _ascending );
         for (Iterator e = iterator(); e.hasNext(); ) {
             c.add(e.next());
         }
         return c;
    }

    public Object set(int location, Object object) {
         throw new UnsupportedOperationException();
    }

     private int compare ( Object o, int low,int high) {
        // Keeps get(low) <= o < get(high). Example: for [a,c,e] and d, (0,2) gives mid 1, and d >=
        // c gives (1,2), so it is inserted at 2.
        int mid = (low+high)/2;
        if (high-low==1) {
            return high;
        }
        if (compare(o.toString(),get(mid).toString(), _ascending)<0) {
            return compare(o,low,mid);
        } else {
            return compare(o,mid,high);
        }
     }

    private static int digitRunEnd(String s, int start) {
        int end = start;
        while (end < s.length() && Character.isDigit(s.charAt(end))) {
            end++;
        }
        return end;
    }


    /**
     * Compare the two strings returning a negative, zero or positive value according to whether <b>s1</b> is less than, has the same value as
     * or is greater than <b>s2</b>.  Care is taken to correctly compare numeric fields such that numeric fields are compared according to numeric value, not according to character value.  ie "2" comes before "12", etc.
     *
     * @param s1 The first string in the comparison
     * @param s2 The second string in the comparison.
     * @param ascending inverts the result when set false.
     * @return a negative, zero or positive value according to whether <b>s1</b> is less than, equal to or greater than <b>s2</b>, inverted when not ascending.
     */

    public static int compare(String s1, String s2, boolean ascending )
    {
        int index = 0;

        // Finds the first digit in s1; numbers are compared only when s2 has a digit at the same
        // position.
        while ( index < s1.length() ) {
            if ( Character.isDigit(s1.charAt(index)) ) {
                break;
            }
            index++;
        }

        // Example: "file2" and "file12" share the prefix "file", and 2 - 12 = -10 puts "file2"
        // first.
        if ( index == s1.length() || s2.length() <= index || !Character.isDigit(s2.charAt(index)) ) {
            return _collator.compare(s1,s2)*(ascending?1:-1);
        }

        int prefix = _collator.compare( s1.substring(0,index),s2.substring(0,index));
        if ( prefix == 0 ) {
            int i1, i2;

            char lastChar = s1.charAt(index);
            // At most 9 digits are read here, so parseInt stays below 1,000,000,000 and cannot
            // overflow; longer runs are compared whole as BigInteger values below.
            for (i1 = index + 1; i1 < s1.length() && i1-index < 9; i1++) {
                lastChar = s1.charAt(i1);
                if (!Character.isDigit(lastChar)) {
                    break;
                }
            }

            // When a letter follows the digits, as in "2a" and "12a", the whole strings are
            // collated instead.
            if ( Character.isLetter(lastChar) ) {
                //the thing ends in alpha - drop down and let the collator compare them.
                return _collator.compare(s1,s2)*(ascending?1:-1);
            }


            lastChar = s2.charAt(index);
            for (i2 = index + 1; i2 < s2.length() && i2-index < 9; i2++) {
                lastChar = s2.charAt(i2);
                if (!Character.isDigit(lastChar)) {
                    break;
                }
            }

            if ( Character.isLetter(lastChar) ) {
                //the thing ends in alpha - drop down and let the collator compare them.
                return _collator.compare(s1,s2)*(ascending?1:-1);
            }

            int j;
            int e1 = digitRunEnd(s1, index);
            int e2 = digitRunEnd(s2, index);
            if (e1 - index > 9 || e2 - index > 9) {
                j = new BigInteger(s1.substring(index,e1)).compareTo(new BigInteger(s2.substring(index,e2)));
                i1 = e1;
                i2 = e2;
            } else {
                j = Integer.parseInt(s1.substring(index,i1)) - Integer.parseInt(s2.substring(index,i2));
            }

            if ( j == 0 ) {
                //first part matched so now compare second part.
                String s3 = s1.length() > i1? s1.substring(i1, s1.length()) : "";
                String s4 = s2.length() > i2? s2.substring(i2, s2.length()) : "";
                // The suffix is compared ascending and inverted once here, so descending order is
                // not inverted twice.
                return compare(s3, s4, true)*(ascending?1:-1);
            } else {
                return j*(ascending?1:-1);
            }
        } else {
            return prefix*(ascending?1:-1);
        }
    }   //Compare




    /**
     * One collator for the default locale, taken once when the class loads and shared by all
     * lists.
     */
    static Collator         _collator = Collator.getInstance();
    boolean                 _ascending;

}
