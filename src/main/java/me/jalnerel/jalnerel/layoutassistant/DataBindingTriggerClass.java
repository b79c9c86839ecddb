package me.jalnerel.jalnerel.layoutassistant;

// Empty marker class that triggers the data binding compiler for this module.
public class DataBindingTriggerClass {
}
