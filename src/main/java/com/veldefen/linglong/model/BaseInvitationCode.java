package com.veldefen.linglong.model;

/**
 * Result of user/getMyInvitationCode. No field of it is read.
 */
public class BaseInvitationCode {
}
