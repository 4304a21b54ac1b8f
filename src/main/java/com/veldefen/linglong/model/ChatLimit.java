/*
 * Two public fields, the int isallow and the String msg, with no logic of its own.
 */
package com.veldefen.linglong.model;

public class ChatLimit  {
    public int isallow;
    public String msg;
}
