package com.norvavo.android.common;

/**
 * A tester account that can be logged in with.
 */
public class User {
  private final String email;

  public User(String email) {
    this.email = email;
  }

  public String getEmail() {
    return email;
  }
}
