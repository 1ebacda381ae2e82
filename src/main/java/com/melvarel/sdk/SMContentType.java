/*
 * Lists the content types of a message, each tied to a fixed integer id, and converts in both
 * directions.
 */
package com.melvarel.sdk;

/**
 * Possible content types of a message
 */
public enum SMContentType {
   /**
    * html
    */
   Html(1),

   /**
    * url
    */
   Url(2),

   /**
    * image
    */
   Image(3);

   private final int id;

   SMContentType(int value) {
      id = value;
   }

   public int getValue() {
      return id;
   }


   /**
    * Codes outside 1 to 3 give null rather than an exception, so fromInteger(4) returns null.
    */
   public static SMContentType fromInteger(int i) {
      switch (i) {
      case 1:
         return SMContentType.Html;
      case 2:
         return SMContentType.Url;
      case 3:
         return SMContentType.Image;
      default:
         return null;
      }
   }
}
