package com.weldezo.is.provider;

/**
 * How much of an error a catalog lets the client see: the title (BRIEF, CENSORED), the message
 * (DETAILED) or the message with the stack trace (VERBOSE).
 */
public enum ErrorDetailEnum {
  BRIEF,
  CENSORED,
  DETAILED,
  VERBOSE
}
