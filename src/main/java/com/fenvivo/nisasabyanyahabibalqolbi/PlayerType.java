package com.fenvivo.nisasabyanyahabibalqolbi;

/** How AudioService plays: it streams its tracks. */
public enum PlayerType {
    STREAM
}
