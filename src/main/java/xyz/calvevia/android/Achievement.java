package xyz.calvevia.android;

/**
 * One achievement of the running game, as the core reports it.
 */
public final class Achievement {
    public final int id;
    public final String name;
    public final String description;
    public final String badgePath;
    public final int points;
    public final boolean locked;

    public Achievement(int id, String name, String description, String badgePath, int points, boolean locked) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.badgePath = badgePath;
        this.points = points;
        this.locked = locked;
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

    public String getBadgePath() {
        return badgePath;
    }

    public int getPoints() {
        return points;
    }

    public boolean isLocked() {
        return locked;
    }
}
