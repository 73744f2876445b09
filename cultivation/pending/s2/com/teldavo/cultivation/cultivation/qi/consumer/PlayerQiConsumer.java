package com.teldavo.cultivation.cultivation.qi.consumer;

public final class PlayerQiConsumer {}
