package com.briritix.dsapi.internal;
public class ASNConv {}
