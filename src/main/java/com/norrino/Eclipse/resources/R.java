package com.norrino.Eclipse.resources;

public final class R {
    public static final class xml {
        public static final int backup_rules = 2131755008;

        private xml() {
        }
    }

    private R() {
    }
}
