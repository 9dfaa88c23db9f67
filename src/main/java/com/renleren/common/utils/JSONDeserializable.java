package com.renleren.common.utils;

/** A Gson-parsed object that finishes itself (derived fields) once parsed. */
public interface JSONDeserializable {
    /**
     * Fills fields that Gson doesn't set, from the parsed ones.
     */
    void afterDeserialization();
}
