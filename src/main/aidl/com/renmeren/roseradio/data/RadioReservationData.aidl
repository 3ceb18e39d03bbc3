package com.renmeren.roseradio.data;

parcelable RadioReservationData;
