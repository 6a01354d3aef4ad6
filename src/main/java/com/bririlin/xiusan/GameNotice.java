/*
 * Plain holder for one notice's title, content, type and flag.
 */
package com.bririlin.xiusan;

public class GameNotice {
	String title;
	String content;
	String type;
	boolean flag;
}
