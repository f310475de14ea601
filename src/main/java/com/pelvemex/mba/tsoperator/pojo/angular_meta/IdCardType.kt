package com.pelvemex.mba.tsoperator.pojo.angular_meta

/** An ID card type of the app's meta data. */
class IdCardType
