package com.briritix.asn.modules;
public class BAC {}
