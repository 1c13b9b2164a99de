package com.lanrolor.hcdpos.printer;

parcelable PrinterExtraData;
