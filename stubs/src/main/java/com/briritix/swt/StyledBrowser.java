package com.briritix.swt;
public class StyledBrowser {}
