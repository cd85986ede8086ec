/*
 * Reads the ministry's monthly timetable from an uploaded CSV, as Excel saves it: UTF-8 with or
 * without a BOM, fields split by commas, semicolons or tabs, dates as day/month/year. The header row
 * is found by its Arabic column names, sunrise being optional. Each later row becomes one day keyed
 * by its ISO date with the six times in Prefs.PRAYERS order, in the JSON shape Prefs.official()
 * reads back. An Excel workbook itself (a zip) is refused with the "xlsx" error.
 */
package dz.masjidi.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Ministry timetable import (CSV → official.json). */
final class Official {
    private Official() {}

    /** Column titles in Prefs.PRAYERS order, after the date. */
    static final String[] HEADS = {"الفجر", "الشروق", "الظهر", "العصر", "المغرب", "العشاء"};

    static final class Result {
        /** null when the file was read; "xlsx" for a workbook; else why no header was found. */
        String error;
        int ok, bad;
        String json = "{}";
    }

    static Result parse(byte[] data) {
        Result r = new Result();
        if (data.length >= 2 && data[0] == 'P' && data[1] == 'K') { r.error = "xlsx"; return r; }
        String text;
        try { text = new String(data, "UTF-8"); } catch (Exception e) { text = ""; }
        if (text.startsWith("\uFEFF")) text = text.substring(1);
        String[] lines = text.split("\r\n|\r|\n");
        int[] col = null;
        String sep = ",";
        JSONObject out = new JSONObject();
        for (String line : lines) {
            if (line.trim().isEmpty()) continue;
            if (col == null) {
                if (!line.contains("التاريخ")) continue;
                sep = line.contains(";") ? ";" : line.contains("\t") ? "\t" : ",";
                col = header(line.split(sep, -1));
                continue;
            }
            String[] f = line.split(sep, -1);
            String date = date(cell(f, col[0]));
            String[] t = new String[6];
            boolean good = date != null;
            for (int i = 0; i < 6 && good; i++) {
                String v = cell(f, col[i + 1]);
                t[i] = Prefs.time(v);
                // Only sunrise may be left empty.
                if (t[i].isEmpty() && !(i == 1 && v.isEmpty())) good = false;
            }
            if (!good) { r.bad++; continue; }
            try {
                JSONArray a = new JSONArray();
                for (String s : t) a.put(s);
                out.put(date, a);
                r.ok++;
            } catch (Exception e) { r.bad++; }
        }
        if (col == null) { r.error = "header"; return r; }
        r.json = out.toString();
        return r;
    }

    /** Index of the date and each prayer column; sunrise may be missing (-1); null if a required one is absent. */
    private static int[] header(String[] h) {
        int[] col = {-1, -1, -1, -1, -1, -1, -1};
        for (int i = 0; i < h.length; i++) {
            String s = h[i].replace("\"", "").trim();
            if (s.contains("التاريخ")) col[0] = i;
            for (int j = 0; j < 6; j++) if (s.contains(HEADS[j])) col[j + 1] = i;
        }
        for (int j = 0; j < 7; j++) if (j != 2 && col[j] < 0) return null;
        return col;
    }

    private static String cell(String[] f, int i) {
        return i >= 0 && i < f.length ? f[i].replace("\"", "").trim() : "";
    }

    /** "7/3/2025", "07-03-2025", "07.03.2025" or ISO "2025-03-07" → "2025-03-07"; null if not a date. */
    static String date(String s) {
        int y, m, d;
        String[] p = s.split("[/.\\-]");
        if (p.length != 3) return null;
        try {
            if (p[0].length() == 4) { y = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); d = Integer.parseInt(p[2]); }
            else { d = Integer.parseInt(p[0]); m = Integer.parseInt(p[1]); y = Integer.parseInt(p[2]); }
        } catch (Exception e) { return null; }
        if (y < 2000 || y > 2100 || m < 1 || m > 12 || d < 1
                || d > new java.util.GregorianCalendar(y, m - 1, 1).getActualMaximum(java.util.Calendar.DAY_OF_MONTH)) return null;
        return String.format(Locale.US, "%04d-%02d-%02d", y, m, d);
    }
}
