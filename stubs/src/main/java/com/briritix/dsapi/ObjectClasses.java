package com.briritix.dsapi;
public class ObjectClasses {}
