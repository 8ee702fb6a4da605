/*
 * Pairs a numeric subject id with the name shown for it.
 */
package com.obrovex.tusiyerapp;

public class Subject {

    int subjectId;
    String subjectName;

    Subject(int id , String name){
        this.subjectId = id;
        this.subjectName = name;
    }
}
