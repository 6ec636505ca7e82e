/*
 * Tests whether a file name begins with an ASCII letter, A to Z in either case.
 */
package com.pelnemex.airmoreplus.fileutil;

public class InitialLetterChecker {
    public static boolean startsWithLetter(String fileName) {
        // An empty name makes charAt(0) throw, so callers must pass at least one character.
        char c = fileName.charAt(0);
        return ('A' <= c && c <= 'Z') || ('a' <= c && c <= 'z');
    }
}
