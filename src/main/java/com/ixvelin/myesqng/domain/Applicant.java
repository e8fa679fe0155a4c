/*
 * Holds an applicant's identity, contact and address details as Strings, filled through setters
 * after the no-argument constructor.
 */
package com.ixvelin.myesqng.domain;

/**
 * Model of an Applicant. Bindings for Applicant information.
 * */
public class Applicant {

    private String id;

    private String name;

    private String address;

    private String city;

    private String state;

    private String country;

    private String zip;

    private String phone;

    private String email;

    /**
     * Nationality, birth date and gender are kept as free-form Strings with no format check.
     */
    private String nationality;

    private String birthDate;

    private String gender;

    /**
     * Every field stays null until its setter is called.
     */
    public Applicant(){

    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setEmail(String email){
        this.email = email;
    }

    /**
     * Returns the value stored by setEmail; no getter named getEmail exists here.
     */
    public String getEmailStatus() {
        return email;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Getters and setters are interleaved, but each one reads or writes only its own field.
     */
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getState() {
        return state;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getCountry() {
        return country;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getGender() {
        return gender;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getNationality() {
        return nationality;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    public void setNationality(String nationality) {
        this.nationality = nationality;
    }
}
