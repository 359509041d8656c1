package com.briritix.dsapi.bulk;
public class DeleteSubTree {}
