/*
 * Loads a JSON list of openings from a raw Android resource into two maps, one from ECO code to
 * name and one from FEN to a code/name pair, and answers lookups from them. Each public lookup
 * first calls loadOpenings, which parses the resource only when the maps do not already look
 * complete. findOpening replays a move line and reports the last known opening position it passes
 * through. getEcoName looks up a name by the first three characters of a code. All three methods
 * are synchronized on the instance.
 */
package com.brarato.musca.chess.ecoexplorer;

import android.content.Context;

import com.google.gson.reflect.TypeToken;

import app.resources2.IntegerIds;

import app.util.AppUtils;

import common.Pair;

import chess.Position;

import json.ReportJsonWriter;


import game.Game;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import movetree.GameMove;

public class EcoCodeQueryService {

    private Map /*<String Code, String Name>*/ ecoNames = new HashMap<String, String>(4552);
    private Map /*<String Fen, Pair opening>*/ fenToOpening = new HashMap<String, Pair>(4552);

    private static final int ecoResourceId = IntegerIds.ecoOpenings;

    private synchronized void loadOpenings(Context context) {
        // Skips reparsing only when both maps hold the expected sentinel keys and exactly 3414
        // positions; any other state, such as after a failed load, triggers a full reread on the
        // next call.
        if (ecoNames != null && ecoNames.containsKey("A00") && ecoNames.containsKey("E99")
                && fenToOpening != null && fenToOpening.size() == 3414 && fenToOpening.containsKey("r1bq1rk1/pppnn1bp/3p2p1/3Ppp2/2P1P3/2N2P2/PP2B1PP/R1BQNRK1 w - - 0 1")) {
            return;
        }

        BufferedReader bufferedReader = null;

        try {
            bufferedReader = new BufferedReader(new InputStreamReader(context.getResources().openRawResource(ecoResourceId), StandardCharsets.UTF_8));
            ArrayList<OpeningInfo> openingList = new ReportJsonWriter().create().fromJson(bufferedReader, new TypeToken<ArrayList<OpeningInfo>>() {
            }.getType());

            Map codeToName = ecoNames == null ? new HashMap<String, String>(4552) : ecoNames;
            Map fenToOpening = this.fenToOpening == null ? new HashMap<String, Pair>(4552) : this.fenToOpening;
            // put overwrites, so for a repeated code or FEN the later entry in the resource wins.
            for (OpeningInfo opening : openingList) {
                codeToName.put(opening.getCode(), opening.getName());
                fenToOpening.put(opening.getFen(), new Pair(opening.getCode(), opening.getName()));
            }
            ecoNames = codeToName;
            this.fenToOpening = fenToOpening;

        } catch (Exception e) {
            // On failure the maps stay as they were
        } finally {
            AppUtils.closeQuietly(bufferedReader);
        }
    }

    /**
     * Plays the line from the game's start position and returns the last
     * opening whose position was reached, or an empty opening.
     */
    public synchronized Pair findOpening(Game game, List<GameMove> line, Context context) {
        if (line == null || line.isEmpty()) {
            return new Pair("", "");
        }

        try {
            loadOpenings(context);
        } catch (Exception e) {
            return new Pair("", "");
        }

        Position p = new Position(AppUtils.getFenOrDefault(game));
        Map fenToOpening = this.fenToOpening;
        Pair bestOpening = null;

        // Every match replaces the previous one, so the deepest matched position wins: if the
        // positions after moves 2 and 4 are known, the opening for move 4 is returned.
        for (GameMove gameMove : line) {
            p.makeMove(gameMove.getMove());
            String fen = p.toFen();
            Pair op = (Pair) fenToOpening.get(fen);
            if (op != null) {
                bestOpening = op;
            }
        }

        if (bestOpening == null) {
            return new Pair("", "");
        }

        return bestOpening;
    }

    public synchronized String getEcoName(String code, Context context) {
        if (code == null) {
            return "";
        }
        // Only the first three characters are looked up, so "B90a" becomes "B90"; an unknown code
        // yields null from the map.
        if (code.length() > 3) {
            code = code.substring(0, 3);
        }
        try {
            loadOpenings(context);
            return (String) ecoNames.get(code);

        } catch (Exception e) {
        }
        return "";
    }
}
