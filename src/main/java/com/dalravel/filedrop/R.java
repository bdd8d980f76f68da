package com.dalravel.filedrop;

public final class R {
  private R() {
  }
}
