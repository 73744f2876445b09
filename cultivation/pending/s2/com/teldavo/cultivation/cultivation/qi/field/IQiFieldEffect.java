package com.teldavo.cultivation.cultivation.qi.field;

public interface IQiFieldEffect {}
