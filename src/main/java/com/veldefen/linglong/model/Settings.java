/*
 * Holds a single int, invitationCode, behind a getter and setter; it reads 0 until set.
 */
package com.veldefen.linglong.model;

public class Settings {
    private int invitationCode;

    public int getInvitationCode() {
        return invitationCode;
    }

    public void setInvitationCode(int invitationCode) {
        this.invitationCode = invitationCode;
    }
}
