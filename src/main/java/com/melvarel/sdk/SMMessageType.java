package com.melvarel.sdk;

/**
 * Possible types of a message (payload sm.type)
 */
public enum SMMessageType {
   /**
    * unknown type, never displayed
    */
   Undefined(-1),

   /**
    * not displayed, only reported
    */
   Hidden(0),

   /**
    * plain message, shown as an alert dialog
    */
   Message(1),

   /**
    * url
    */
   Url(2),

   /**
    * html
    */
   Html(3),

   /**
    * map, the body holds the markers
    */
   Map(4),

   /**
    * image
    */
   Image(5),

   /**
    * passbook
    */
   Passbook(6);

   private final int id;

   SMMessageType(int value) {
      id = value;
   }

   public int getValue() {
      return id;
   }

   /**
    * Maps the ids from getValue back to constants. Any other value gives Undefined.
    */
   public static SMMessageType fromInteger(int i) {
      switch (i) {
      case 0:
         return SMMessageType.Hidden;
      case 1:
         return SMMessageType.Message;
      case 2:
         return SMMessageType.Url;
      case 3:
         return SMMessageType.Html;
      case 4:
         return SMMessageType.Map;
      case 5:
         return SMMessageType.Image;
      case 6:
         return SMMessageType.Passbook;
      default:
         return SMMessageType.Undefined;
      }
   }
}
