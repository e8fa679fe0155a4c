/*
 * Holds a petition's header fields plus lists of steps and files, which the petition list screen
 * shows. Steps are kept as {name, status} String pairs. A stage counter marks completion at
 * exactly 3.
 */
package com.ixvelin.myesqng.domain;

import java.util.ArrayList;

public class Petition {

    private String status;
    /**
     * Each entry is a two-element array {name, status}, read by index 0 and 1.
     */
    private ArrayList<String[]> steps = new ArrayList<>();
    private String title;
    private String id;
    private String category;
    private String petitionNo;
    private String date;
    private String decision;
    private String beneficiaryEmail;
    private ArrayList<PetitionFile> files = new ArrayList<>();

    private int stage = 0;



    /**
     * status and beneficiaryEmail are not set here and stay null until their setters are called.
     */
    public Petition(String title, String id, String category, String petitionNo, String date, String decision) {
        this.title = title;
        this.id = id;
        this.category = category;
        this.petitionNo = petitionNo;
        this.date = date;
        this.decision = decision;
    }

    public void addFile(PetitionFile f)
    {
        this.files.add(f);
    }


    public String getTitle()
    {
        return title;
    }

    public void setStatus(String status)
    {
        this.status = status;
    }

    public void addStep(String stepName, String stepStatus)
    {
        this.steps.add(new String[]{stepName, stepStatus});
    }

    public String getId() {
        return id;
    }

    public void setBeneficiaryEmail(String beneficiaryEmail)
    {
        this.beneficiaryEmail = beneficiaryEmail;
    }



    public String getCategory() {
        return category;
    }

    public String getPetitionNo() {
        return petitionNo;
    }

    public String getDate() {
        return date;
    }

    public String getStatus() {
        return status;
    }

    public String getDecision() {
        return decision;
    }

    /**
     * Returns the live list, so callers that add to it change this petition.
     */
    public ArrayList<String[]> getSteps() {
        return steps;
    }

    public ArrayList<PetitionFile> getFiles()
    {
        return files;
    }

    public String getBeneficiaryEmail() {
        return beneficiaryEmail;
    }

    /**
     * Replaces both lists with new empty ones instead of clearing them, so a list obtained earlier
     * from getSteps or getFiles keeps its old entries. The stage returns to 0.
     */
    public void reset()
    {
        this.steps = new ArrayList<>();
        this.files = new ArrayList<>();
        stage = 0;
    }

    public boolean isComplete()
    {
        // Only the value 3 counts as complete; a fourth advance moves past 3 and this returns
        // false again.
        return stage == 3;
    }

    public void advance()
    {
        stage++;
    }

}
