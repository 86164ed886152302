package com.galveren;

/** How much of the shop works right now. */
enum RuntimeMode { FULLY_OPERATIONAL, LIMITED, SHOP_LOCKED }
