package com.veldefen.linglong.model;

/**
 * Result of message/getMessage (v1). No field of it is read.
 */
public class BaseMessage {
}
