/*
 * Holds one string-to-string map that each instance creates empty.
 */
package com.veldefen.linglong.model;

import java.util.HashMap;

public class SalonCardPv {
    public HashMap<String,String> salon_card_pv;

    {
        salon_card_pv=new HashMap<String,String>();
    }


}
