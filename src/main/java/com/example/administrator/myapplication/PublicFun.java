/*
 * Declares a public class with no fields, constructors or methods.
 */
package com.example.administrator.myapplication;

public class PublicFun {
}
