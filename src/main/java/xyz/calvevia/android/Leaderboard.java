/*
 * Immutable records for a leaderboard and, in the nested Entry, for one row of its standings; both
 * only hold what their constructors receive. The fields are public and final, so the getters add
 * only bean-style access.
 */
package xyz.calvevia.android;

/**
 * One leaderboard of the running game, as the core reports it.
 */
public final class Leaderboard {
    public final int id;
    public final String name;
    public final String description;
    /**
     * Passed through unchanged; nothing in this class formats a score by it.
     */
    public final boolean timeFormat;

    public Leaderboard(int id, String name, String description, boolean timeFormat) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.timeFormat = timeFormat;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public boolean isTimeFormat() {
        return timeFormat;
    }

    /**
     * A row is keyed by its int rank, while score and submission time arrive as ready strings, so
     * nothing here can sort or compare them numerically.
     */
    public static final class Entry {
        public final int rank;
        public final String username;
        public final String score;
        public final String submissionTime;
        public final boolean self;

        public Entry(int rank, String username, String score, String submissionTime, boolean self) {
            this.rank = rank;
            this.username = username;
            this.score = score;
            this.submissionTime = submissionTime;
            this.self = self;
        }

        public int getRank() {
            return rank;
        }

        public String getUsername() {
            return username;
        }

        public String getScore() {
            return score;
        }

        public String getSubmissionTimeString() {
            return submissionTime;
        }

        public boolean isSelf() {
            return self;
        }
    }
}
