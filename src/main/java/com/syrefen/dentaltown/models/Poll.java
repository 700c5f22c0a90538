/*
 * Plain data holder for one poll: its topic, vote total, subject, flags and answers.
 */
package com.syrefen.dentaltown.models;

import java.util.ArrayList;

public class Poll {

    public String topicId;
    public int totalVotes;
    public String subject;
    public Boolean userHasVoted;
    public Boolean isMultiChoice;
    public ArrayList<PollAnswer> answers;

}
