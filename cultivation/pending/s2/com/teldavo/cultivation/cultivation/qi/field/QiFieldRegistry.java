package com.teldavo.cultivation.cultivation.qi.field;

public final class QiFieldRegistry {}
