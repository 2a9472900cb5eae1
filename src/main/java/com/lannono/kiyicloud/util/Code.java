/*
 * Request codes that the camera and cover helpers start with and then match.
 */
package com.lannono.kiyicloud.util;

public class Code {
    public static int CAMERA = 0x14F;
    public static int GALLERY = 0x14E;
    public static int REQ_COVER = 0x3ee2;
}
