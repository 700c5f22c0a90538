package com.syrefen.dentaltown.models;

//Generic subscription object for any topic - can also handle search subscriptions
public class Subscription {

    /**
     * Kept as a string so ids pass through unchanged, whatever their numeric form.
     */
    public String subId; //This should be a string -- safer and no difference in operating it
    public String type;
    /**
     * Untyped; callers must check the actual type before casting.
     */
    public Object item; //Generic object - used for search stuff (and maybe other stuff?)
    public Boolean push;
    public Boolean email;

    //Get search data
    public String text;

    ////////////////////////////////////////
    //TODO
    ////////////////////////////////////////

    /**
     * Write code to handle float in a string where it might be converted fine, except in a scenario where it has a fraction within it
     * - in this case it should convert correctly instead of just converting over to an int
     */


}
