/*
 * Holds a Messages block with the current page number, the total number of pages and the Message
 * results of the current page.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class BaseMessageV2 {
    private Messages messages;

    public Messages getMessages() {
        return messages;
    }

    public static class Messages {
        private int currentPage;
        private int totalPage;
        private List<Message> results;

        public int getCurrentPage() {
            return currentPage;
        }

        public int getTotalPage() {
            return totalPage;
        }

        public List<Message> getResults() {
            return results;
        }
    }
}
