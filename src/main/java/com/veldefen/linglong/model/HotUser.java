/*
 * Models hot-user groups. Each HotUser pairs a UserType, holding a name and an icon, with its list
 * of UserInfoDetail users, and HotUsers wraps the list of such groups.
 */
package com.veldefen.linglong.model;

import java.util.List;

public class HotUser {
    private UserType type;
    private List<UserInfoDetail> users;

    public UserType getType() {
        return type;
    }

    public void setType(UserType type) {
        this.type = type;
    }

    public List<UserInfoDetail> getUsers() {
        return users;
    }

    public void setUsers(List<UserInfoDetail> users) {
        this.users = users;
    }

    /**
     * Static nested, so instances need no enclosing HotUser.
     */
    public static class UserType {
        private String name;
        private String icon;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }
    }

    /**
     * Also static, so a HotUsers can be built on its own and holds the HotUser groups as a plain
     * list.
     */
    public static class HotUsers {
        private List<HotUser> hotusers;

        public List<HotUser> getHotusers() {
            return hotusers;
        }

        public void setHotusers(List<HotUser> hotusers) {
            this.hotusers = hotusers;
        }
    }
}
