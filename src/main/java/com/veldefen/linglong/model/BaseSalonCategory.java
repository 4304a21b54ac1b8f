package com.veldefen.linglong.model;

/**
 * Result of explore/salons/v2. No field of it is read.
 */
public class BaseSalonCategory {
}
