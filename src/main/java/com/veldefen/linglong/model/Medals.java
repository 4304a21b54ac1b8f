/*
 * Serializable medal record: an int id, a name and two URL strings.
 */
package com.veldefen.linglong.model;

import java.io.Serializable;

public class Medals implements Serializable {
    public int   medal_id ;
    public String medal_name ;
    public String medal_surl ;
    public String medal_url ;
}
