/*
 * Guard helpers that throw when a check fails: that, equal and notNull throw AssertionError, while
 * assertTrue and stringNotEmpty throw RuntimeException.
 */
package com.lannono.kiyicloud.util;

public class Assert {

    public static void that(boolean expression,String errorMessage) {
        if(!expression){
            throw new AssertionError(errorMessage);
        }
    }

    public static void equal(Object a, Object b) {
        // A null a throws NullPointerException here, and a null b makes b.toString() throw it
        // while the message is built.
        if(!a.equals(b)) {
            throw new AssertionError(a.toString()+" != "+b.toString());
        }
    }

    public static void notNull(Object a) {
        if (null == a) {
            throw new AssertionError("is Null");
        }
    }

    public static void assertTrue(boolean expression){
        if(!expression){
            throw new RuntimeException("assertTrue失败");
        }
    }

    public static void stringNotEmpty(String string){
        // Null and empty input get separate messages, and a whitespace-only string passes.
        if(string==null){
            throw new RuntimeException("assertStringNotEmpty: null");
        }else if(string.isEmpty()){
            throw new RuntimeException("assertStringNotEmpty: empty");
        }
    }
}
