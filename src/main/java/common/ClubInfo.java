package common;

/** A club of the race (the "cl" list): its name and link. */
public class ClubInfo {
    public String name;
    public String link;
}
