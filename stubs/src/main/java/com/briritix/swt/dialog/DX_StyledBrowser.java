package com.briritix.swt.dialog;
public class DX_StyledBrowser {}
