/*
 * Fixed list of the subjects a study session can be tied to, scanned by id in Serviss.onCreate and
 * selectSubject. Arrays.asList gives a fixed-size list, so add and remove throw. Ids are unique,
 * but the list is not in id order, so lookups scan the whole list.
 */
package com.obrovex.tusiyerapp;

import java.util.Arrays;
import java.util.List;

public class Subjects {

        static List<Subject> subjects = Arrays.asList(new Subject(14, "Deneme Sınavı"),
                new Subject(15, "Dershane Dersi"),
                new Subject(0, "Anatomi"),
                new Subject(1, "Biyokimya"),
                new Subject(2, "Dahiliye"),
                new Subject(3, "Farmakoloji"),
                new Subject(4, "Fizyoloji"),
                new Subject(5, "Genel Cerrahi"),
                new Subject(12, "Histoloji"),
                new Subject(13, "Histoloji-Fizyoloji"),
                new Subject(6, "Kadın Doğum"),
                new Subject(7, "Küçük Stajlar"),
                new Subject(8, "Mikrobiyoloji"),
                new Subject(9, "Patoloji"),
                new Subject(10, "Pediyatri"),
                new Subject(11, "Karışık")
        );

}
