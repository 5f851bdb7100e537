/*
 * Empty Event subclass carrying no information beyond its type.
 */
package com.bridatra.palabre.core.event;

public class PurchaseEvent extends Event {}
