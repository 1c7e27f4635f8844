package fr.evreren.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Stockage et calculs de la série, à partir des dates enregistrées
 * (plutôt qu'un simple compteur).
 */
public final class Serie {

    public static final String PREFS = "rose";
    public static final String CLE_JOURS = "jours";
    public static final String CLE_RAPPEL = "rappelActif";
    public static final String CLE_HEURE = "heureRappel";

    /** Heure par défaut du rappel : 19 h 00, en minutes depuis minuit. */
    public static final int HEURE_DEFAUT = 19 * 60;

    /** Nombre maximal de dates conservées (les plus récentes). */
    private static final int MEMOIRE_JOURS = 400;

    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private Serie() {}

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Les jours enregistrés, dédoublonnés et triés. */
    public static List<String> lireJours(Context c) {
        return decouper(prefs(c).getString(CLE_JOURS, ""));
    }

    public static List<String> ecrireJours(Context c, String brut) {
        // Parsing before trimming sorts and de-duplicates the dates, so the 400 kept are the most
        // recent ones.
        List<String> liste = trimQuota(decouper(brut));
        prefs(c).edit().putString(CLE_JOURS, String.join(",", liste)).apply();
        return liste;
    }

    /** Borne le tableau à MEMOIRE_JOURS dates, en gardant le plus récent. */
    private static List<String> trimQuota(List<String> liste) {
        if (liste.size() <= MEMOIRE_JOURS) return liste;
        // Copies the tail so the stored list does not stay a view over the larger list.
        return new ArrayList<>(liste.subList(liste.size() - MEMOIRE_JOURS, liste.size()));
    }

    private static List<String> decouper(String brut) {
        // A TreeSet removes duplicates, and yyyy-MM-dd strings sort in date order, which keeps the
        // result chronological.
        Set<String> ens = new TreeSet<>();
        if (brut != null) {
            for (String part : brut.split(",")) {
                String s = part.trim();
                // Garde-fou : on ne conserve que des dates ISO valides.
                if (s.length() == 10 && s.charAt(4) == '-' && s.charAt(7) == '-') {
                    try {
                        LocalDate.parse(s, ISO);
                        ens.add(s);
                    } catch (Exception ignore) {
                        // date invalide : ignorée
                    }
                }
            }
        }
        return new ArrayList<>(ens);
    }

    /** Snapshot de l'état calculé à partir de la date du jour. */
    public static final class Etat {
        public int jours;                 // série visible (0 = vide, tu as manqué)
        public int record;                // plus longue série tous temps (jours)
        public boolean fleuriAujourdhui;
        public boolean enSursis;          // série tenue mais aujourd'hui pas encore fait
        public boolean[] semaine = new boolean[7]; // index 0 = il y a 6 jours … 6 = aujourd'hui
        public String[] lettres = new String[7];
    }

    /** Calcul à partir de la date du jour. */
    public static Etat calculer(Context c) {
        return calculer(lireJours(c), LocalDate.now());
    }

    /** Calcul pur sur une liste de jours fournie. */
    public static Etat calculer(List<String> triees, LocalDate aujourdhui) {
        Etat e = new Etat();
        Set<String> jours = new TreeSet<>(triees);

        String kAuj = aujourdhui.format(ISO);
        String kHier = aujourdhui.minusDays(1).format(ISO);

        e.fleuriAujourdhui = jours.contains(kAuj);

        // The streak counts from today if done, otherwise from yesterday. A gap of two days gives
        // 0.
        LocalDate depart = null;
        if (e.fleuriAujourdhui) depart = aujourdhui;
        else if (jours.contains(kHier)) depart = aujourdhui.minusDays(1);

        if (depart != null) {
            // For example, dates 3, 4 and 5 with today the 6th not done give a streak of 3 and
            // enSursis true.
            e.enSursis = !e.fleuriAujourdhui;
            LocalDate d = depart;
            while (jours.contains(d.format(ISO))) {
                e.jours++;
                d = d.minusDays(1);
            }
        }

        // Record : plus longue suite de jours consécutifs dans l'historique.
        e.record = record(triees);

        // Vue semaine : les 7 derniers jours, du plus lointain (index 0) à aujourd'hui (index 6).
        String[] abbrev = {"L", "M", "M", "J", "V", "S", "D"};
        for (int i = 0; i < 7; i++) {
            LocalDate d = aujourdhui.minusDays(6 - i);
            e.semaine[i] = jours.contains(d.format(ISO));
            // getValue() runs from Monday = 1 to Sunday = 7, so subtracting 1 indexes abbrev.
            e.lettres[i] = abbrev[d.getDayOfWeek().getValue() - 1];
        }
        return e;
    }

    /** Plus longue suite consécutive de jours fleuris (parcours complet). */
    public static int record(List<String> triees) {
        // For example, dates 1, 2 and 4 of a month give runs of 1, 2 and 1, so the record is 2. An
        // empty list gives 0. Only the stored dates count, at most 400.
        List<String> ds = new ArrayList<>(new TreeSet<>(triees));
        Collections.sort(ds);
        int meilleur = 0, courant = 0;
        LocalDate precedent = null;
        for (String s : ds) {
            LocalDate d;
            try { d = LocalDate.parse(s, ISO); } catch (Exception ignore) { continue; }
            if (precedent != null && precedent.plusDays(1).equals(d)) courant++;
            else courant = 1;
            precedent = d;
            if (courant > meilleur) meilleur = courant;
        }
        return meilleur;
    }
}
