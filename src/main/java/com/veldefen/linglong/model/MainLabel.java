/*
 * Plain label record: an int id and a name.
 */
package com.veldefen.linglong.model;

public class MainLabel {
    public int id;
    public String name;
}
