package com.dalravel.pdfview;

public final class R {
  private R() {
  }
}
