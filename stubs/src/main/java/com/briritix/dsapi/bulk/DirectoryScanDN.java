package com.briritix.dsapi.bulk;
public class DirectoryScanDN {}
