package com.teldavo.cultivation.cultivation.qi;

public interface IQiConsumer {}
