package com.weldezo.is.ipp.messages;

//CLASSDEF (IppImageAnchor)
/**
 * Names an image for the image server to open; each kind is a subclass with its own id in
 * MessageHandler.
 */
public abstract class IppImageAnchor extends IppStruct {
}
