package com.syrefen.dentaltown.models;

public class PollAnswer {

    public String answerId;
    /**
     * Values are kept as whole-number percentages.
     */
    public int percentage; //0 if unavailable
    public String pollDescription;
    public int votes;

    //These are only used when the user has clicked on them and is about to submit their vote
    //TODO - change this to array and have function for viewChange bind to determine if visible or not
    public Boolean isSelected = false;

}
