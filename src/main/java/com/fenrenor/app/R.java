package com.fenrenor.app;

/** Generated resource identifiers. */
public final class R {
    private R() {
    }

    public static final class color {
        private color() {
        }

        public static int fenrenor_purple = 0x7f05001d;
        public static int ic_launcher_background = 0x7f05006b;
    }

    public static final class drawable {
        private drawable() {
        }

        public static int fenrenor_logo = 0x7f070077;
        public static int google_logo = 0x7f07009c;
        public static int guide_detail = 0x7f07009f;
        public static int guide_dialogo = 0x7f0700a0;
        public static int guide_finished = 0x7f0700a1;
        public static int guide_home = 0x7f0700a2;
        public static int guide_notificaciones = 0x7f0700a3;
        public static int guide_pagos = 0x7f0700a4;
        public static int guide_payment = 0x7f0700a5;
        public static int guide_profile = 0x7f0700a6;
        public static int guide_registros = 0x7f0700a7;
        public static int guide_results = 0x7f0700a8;
        public static int guide_room = 0x7f0700a9;
        public static int guide_tournaments = 0x7f0700aa;
        public static int ic_launcher_foreground = 0x7f0700b6;
        public static int ic_notification = 0x7f0700be;
        public static int login_background = 0x7f0700c4;
    }

    public static final class mipmap {
        private mipmap() {
        }

        public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;
    }

    public static final class raw {
        private raw() {
        }

        public static int fenrenor_alert = 0x7f0f0000;
    }

    public static final class string {
        private string() {
        }

        public static int default_web_client_id = 0x7f100047;
        public static int gcm_defaultSenderId = 0x7f10004f;
        public static int google_api_key = 0x7f100050;
        public static int google_app_id = 0x7f100051;
        public static int google_crash_reporting_api_key = 0x7f100052;
        public static int google_storage_bucket = 0x7f100053;
        public static int google_web_client_id = 0x7f100054;
        public static int app_name = 0x7f10001e;
        public static int project_id = 0x7f1000fd;
    }

    public static final class xml {
        private xml() {
        }

        public static int apk_update_paths = 0x7f130000;
    }
}
