package com.briritix.dsapi;
public class RandomAccessLDIF {}
