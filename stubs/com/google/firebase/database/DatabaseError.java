package com.google.firebase.database;

/**
 * Stand-in for Firebase's DatabaseError: the in-memory database reports none.
 */
public class DatabaseError {
}
