/*
 * Splits a string at any of a set of delimiter characters, one token per call, and keeps empty
 * tokens: "a,,b" with "," yields "a", "" and "b".
 */
package com.dranotia.util;

public class ExStringTokenizer {
    private String _str;
    private String _delimiters;
    private int _delimiterCount;
    
    public ExStringTokenizer(String str, String delimiters) {
        _str = str;
        _delimiters = delimiters;
        _delimiterCount = delimiters.length();
    }
    
    public boolean hasMoreTokens() {
        return (_str != null);
    }

    public String nextToken() {
        String token;

        if (_str == null) {
            throw new NullPointerException();
        }
        
        int index = -1;
        int testIndex;
        
        // Keeps the smallest index at which any delimiter occurs, or -1 when none does.
        for (int pos = 0; pos < _delimiterCount; pos++) {
            testIndex = _str.indexOf(_delimiters.charAt(pos));
            
            if (index == -1) {
                index = testIndex;
                
            } else if ((testIndex != -1) && (testIndex < index)) {
                index = testIndex;
                
            }
        }

        if (index != -1) {
            token = _str.substring(0, index);
            _str = _str.substring(index + 1);
            
        } else {
            // With no delimiter left, the rest is the last token, and setting _str to null makes
            // hasMoreTokens false.
            token = _str;
            _str = null;
            
        }
        
        return token;
    }
    
}
