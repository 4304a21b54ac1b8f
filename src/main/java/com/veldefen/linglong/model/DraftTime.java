/*
 * Lists draft ids with their update times, both kept as Strings in the inner DraftSingleTime.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class DraftTime {

    public List<DraftSingleTime>  drafttime;

    public class DraftSingleTime {
        public  String      draftid ;
        public  String      updateat ;
    }

}
