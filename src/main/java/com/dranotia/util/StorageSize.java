package com.dranotia.util;

import java.math.BigDecimal;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;

/**
 * Used to do number formatting suited to storage sizes. When large
 * values are detected, this class formats them nicely for the 
 * customer with suffixes such as MB (megabytes), GB (gigabytes),
 * etc.
 * @see NumberFormat
 */
public class StorageSize extends NumberFormat {

   /*--------------------------------------------------------------------------------

   STORAGE USAGE VALUES

   ---------------------------------------------------------------------------------*/
   public static final double ONE_KB = 1024.0;       // 2^10 Bytes
   public static final double ONE_MB = 1048576.0;    // 2^20 Bytes ( 1048576 Bytes )
   public static final double ONE_GB = 1073741824.0; // 2^30 Bytes (1073741824 Bytes)
   /**
    * Slightly under 2^40 (1099511627776), so sizes from 1099511627700 bytes up count as terabytes.
    */
   public static final double ONE_TB = 1.0995116277E12; // about 2^40 Bytes

   /*--------------------------------------------------------------------------------

   PRIVATE ATTRIBUTES

   ---------------------------------------------------------------------------------*/
   private double _initialValue;
   private double _normalizedValue;
   private String _suffix = new String();



   /*--------------------------------------------------------------------------------

   METHOD: StorageSize

   DESCRIPTION: Constructs a StorageSize object based on the parameter values given

   INPUT:
      - size - the size value
      - fractionDigits - the fraction of the size value to display in this label
      - SIUnitsThreshold - the threshold that indicates when SI units should be used.
         This is important because a value such as "500 bytes" looks better than 
         ".500 KB" or ".001 MB".

   OUTPUT:
      - none

   ---------------------------------------------------------------------------------*/
   public StorageSize(long size, int fractionDigits, double SIUnitsThreshold) {

      //first get the units set correctly
      _initialValue = (double)size;

      //set the fraction digits on our formatters
      setMinimumFractionDigits(fractionDigits);
      // format here reads only the maximum.
      setMaximumFractionDigits(fractionDigits);

      //get localized text from the Label resource
      LabelResource resource = LabelResourceManager.getLabelResource("Label");

      //now get the units straight
      if(_initialValue >= ONE_TB) {
         // The threshold is compared with the raw byte count, not the normalized value. Below it
         // the value is still divided but gets no suffix: 1536 bytes with threshold 2048 gives 1.5
         // and an empty suffix.
         _normalizedValue = (_initialValue / ONE_TB);

         //only use SI units in the suffix of the value is
         //greater than the use SI units threshold
         if(_initialValue > SIUnitsThreshold) {         
            _suffix = " " + resource.getString("TB");
         }
      }
      else if(_initialValue >= ONE_GB) {
         _normalizedValue = (_initialValue / ONE_GB);

         //only use SI units in the suffix of the value is
         //greater than the use SI units threshold
         if(_initialValue > SIUnitsThreshold) {         
            _suffix = " " + resource.getString("GB");
         }
      } 
      else if(_initialValue >= ONE_MB) {
         _normalizedValue = (_initialValue / ONE_MB);

         //only use SI units in the suffix of the value is
         //greater than the use SI units threshold
         if(_initialValue > SIUnitsThreshold) {         
            _suffix = " " + resource.getString("MB");
         }
      } 
      else if(_initialValue >= ONE_KB) {
         _normalizedValue = (_initialValue / ONE_KB);
         
         //only use SI units in the suffix of the value is
         //greater than the use SI units threshold
         if(_initialValue > SIUnitsThreshold) {         
            _suffix = " " + resource.getString("KB");
         }
      }
      else {
         // Under one kilobyte the Bytes suffix is always added, whatever the threshold.
         _normalizedValue = _initialValue;
         _suffix = " " + resource.getString("Bytes");
      }
   }



   /*--------------------------------------------------------------------------------

   METHOD: getString

   DESCRIPTION: Returns a String containing the initial value and units

   INPUT:
      - none

   OUTPUT:
      - a formatted String containing this length's initial value, 
        truncated to the fraction digits, and units

   ---------------------------------------------------------------------------------*/
   public String getString() {
      return format(_initialValue) + " " + LabelResourceManager.getLabelResource("Label").getString("Bytes");
   }



   /*--------------------------------------------------------------------------------

   METHOD: getNormalizedString

   DESCRIPTION: Returns a String containing the nice, normalized value and units (e.g. 512 MB)

   INPUT:
      - none

   OUTPUT:
      - a formatted String containing this length's normalized value, 
        truncated to the fraction digits, and units

   ---------------------------------------------------------------------------------*/
   public String getNormalizedString() {
      return format(_normalizedValue) + _suffix;
   }



   /*--------------------------------------------------------------------------------

   METHOD: format

   DESCRIPTION: Overrides the format method from NumberFormat. This method is used
      to format the (final) string according to the fraction digits specified in the
      class constructor, truncating any further digits.

   INPUT:
      - number - the number to format
      - result - the buffer the formatted number is appended to
      - fieldPosition - unused

   OUTPUT:
      - the formatted number

   ---------------------------------------------------------------------------------*/   
   public StringBuffer format(double number, StringBuffer result, FieldPosition fieldPosition) {
      // Digits are cut from Double.toString, never rounded: 2.999 with two fraction digits gives
      // "2.99". With zero digits the decimal point goes too, so 12.7 gives "12".
      String text = Double.toString(number);
      if (text.indexOf('E') >= 0) {
         text = new BigDecimal(text).toPlainString();
         if (text.indexOf('.') < 0) {
            text += ".0";
         }
      }
      result.append(text);
      int decimalIndex = new String(result).lastIndexOf('.');
      int desiredLength = decimalIndex + getMaximumFractionDigits();

      if(getMaximumFractionDigits() > 0) {
         desiredLength += 1;
      }

      // Shorter output is left as is, not padded: 1.5 with three digits stays "1.5".
      if (result.length() > desiredLength) {
         result.setLength(desiredLength);
      }

      return result;
    }



   /*--------------------------------------------------------------------------------

   METHOD: format

   DESCRIPTION: Overloads the format method. Works for long values too.

   INPUT:
      - value - the value to format
      - result - the buffer the formatted number is appended to
      - fieldPosition - unused

   OUTPUT:
      - the formatted size

   ---------------------------------------------------------------------------------*/
   public StringBuffer format(long value, StringBuffer result, FieldPosition fieldPosition) {
      // Goes through double, so longs beyond 2^53 may lose low digits before formatting.
      return format((double)value, result, fieldPosition);
   }


   
   /*--------------------------------------------------------------------------------

   METHOD: parse

   DESCRIPTION: Parses the string as a whole Long value.

   INPUT:
      - number - the number to parse
      - index - moved to the end of the string once parsing succeeds

   OUTPUT:
      - the parsed number

   ---------------------------------------------------------------------------------*/
   public Number parse(String number, ParsePosition index) {
      // Reads the whole string as a whole number. The ParsePosition is not read but is moved to the
      // end of the string on success, and text such as "1.5" throws NumberFormatException.
      Long parsed = new Long(number);
      index.setIndex(number.length());
      return parsed;
   }
}
