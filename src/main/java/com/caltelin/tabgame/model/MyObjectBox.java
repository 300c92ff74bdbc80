/*
 * Builds the ObjectBox store configuration for three entities: GameLog, QuestDB and WaypointDB.
 * builder() passes the binary model from getModel to a BoxStoreBuilder and registers each entity's
 * info class, whose property ids must agree with this model. getModel declares each entity with
 * its id pair and last property id, then each property's name, type code, id pair and flags, and
 * serializes the result.
 */
package com.caltelin.tabgame.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

public class MyObjectBox {

    public static BoxStoreBuilder builder() {
        // A fresh builder on each call; all three entity registrations share the same model bytes.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        builder.entity(GameLog_.__INSTANCE);
        builder.entity(QuestDB_.__INSTANCE);
        builder.entity(WaypointDB_.__INSTANCE);
        return builder;
    }

    private static byte[] getModel() {
        ModelBuilder modelBuilder = new ModelBuilder();
        // The last-id calls repeat the highest id pair used below: entity 3 with its uid is
        // WaypointDB, and index 1 is the index on WaypointDB's questDBId, so a new entity or index
        // takes the next number and these lines must follow it.
        modelBuilder.lastEntityId(3, 3114214828006420526L);
        modelBuilder.lastIndexId(1, 3443294219300000200L);
        // Zero because no relation id is declared below; the link from WaypointDB to QuestDB is a
        // property with an index.
        modelBuilder.lastRelationId(0, 0L);

        // GameLog
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("GameLog");
        // The last property id repeats the pair of qrCheckInDone, property 11; ids 1 to 11 match
        // the second number of each Property in GameLog_.
        entityBuilder.id(1, 7749230345546939993L).lastPropertyId(11, 1727391533193376663L);
        entityBuilder.flags(1);
        // The type numbers line up with the Java types in GameLog_: 6 for the long id, 5 for ints,
        // 9 for Strings, 10 for Dates, 1 for booleans. Flag 2 appears on boxed or converted ints
        // and 4 on primitives.
        // Ids carry flag 1 only (129 = 1 | 128 for QuestDB's assignable id): ObjectBox 2.x rejects
        // the not-null flag 4 on an id property.
        entityBuilder.property("id", 6).id(1, 105894553222970165L).flags(1);
        // Name strings must match the property names in GameLog_, such as "waypointId".
        entityBuilder.property("waypointId", 5).id(2, 6601130290806665477L).flags(2);
        entityBuilder.property("status", 5).id(3, 1594257923540610226L).flags(2);
        entityBuilder.property("triesLeft", 5).id(4, 7043085154874571293L).flags(4);
        entityBuilder.property("points", 5).id(5, 6070704519019525040L).flags(2);
        entityBuilder.property("answers", 9).id(6, 5908824596689582453L);
        entityBuilder.property("event", 5).id(7, 1861320842785583580L).flags(2);
        entityBuilder.property("checkin", 10).id(8, 8063289535649807615L);
        entityBuilder.property("checkout", 10).id(9, 2092372866528176132L);
        entityBuilder.property("message", 9).id(10, 8180194108270483005L);
        entityBuilder.property("qrCheckInDone", 1).id(11, 1727391533193376663L).flags(4);
        entityBuilder.entityDone();

        // QuestDB
        entityBuilder = modelBuilder.entity("QuestDB");
        // The last property id repeats the pair of arSolutionId, which has id 16, the highest
        // declared for QuestDB.
        entityBuilder.id(2, 2465100367793750989L).lastPropertyId(16, 5946612509238913764L);
        entityBuilder.flags(1);
        // questId is the id property here, so QuestDB has no separate "id" column, unlike the
        // other two entities.
        entityBuilder.property("questId", 6).id(1, 7726482773997093685L).flags(129);
        entityBuilder.property("name", 9).id(2, 7187645637188773894L);
        entityBuilder.property("description", 9).id(3, 5237727308323614423L);
        entityBuilder.property("task", 9).id(4, 1651169009454771622L);
        entityBuilder.property("lsgType", 5).id(5, 1037682711349267419L).flags(2);
        entityBuilder.property("isVotable", 1).id(6, 9171560894462670419L).flags(2);
        entityBuilder.property("maxVotes", 5).id(7, 6528098150469777098L).flags(2);
        entityBuilder.property("exactVotes", 1).id(8, 8518299869387572873L).flags(2);
        entityBuilder.property("votingType", 5).id(9, 5576994153622759840L).flags(2);
        entityBuilder.property("solutions", 9).id(10, 3257364136243450769L);
        entityBuilder.property("solutionsCorrect", 9).id(11, 6577231092158151803L);
        entityBuilder.property("descriptionPictures", 9).id(12, 3965076097411819063L);
        entityBuilder.property("taskPictures", 9).id(13, 722237384997258102L);
        entityBuilder.property("afterAnswerRight", 9).id(14, 3912549119030563095L);
        entityBuilder.property("afterAnswerWrong", 9).id(15, 6127315281413265763L);
        entityBuilder.property("arSolutionId", 9).id(16, 5946612509238913764L);
        entityBuilder.entityDone();

        // WaypointDB
        entityBuilder = modelBuilder.entity("WaypointDB");
        // The last property id repeats the pair of questDBId, property 36.
        entityBuilder.id(3, 3114214828006420526L).lastPropertyId(36, 1743098541591437424L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 140835971989741254L).flags(1);
        entityBuilder.property("waypointId", 5).id(2, 1050858812848697076L).flags(2);
        entityBuilder.property("stationNummer", 5).id(3, 1003758351766839695L).flags(2);
        entityBuilder.property("coinNr", 9).id(4, 9014407118863334234L);
        entityBuilder.property("coin", 9).id(5, 892201058681994592L);
        entityBuilder.property("dosenType", 5).id(6, 4138851934541715699L).flags(2);
        entityBuilder.property("status", 5).id(7, 493803672945116667L).flags(2);
        entityBuilder.property("multi", 1).id(8, 4183569494630079018L).flags(2);
        entityBuilder.property("muss", 1).id(9, 482600952417639864L).flags(2);
        entityBuilder.property("title", 9).id(10, 4777179907015392969L);
        entityBuilder.property("text", 9).id(11, 3026551239864140305L);
        entityBuilder.property("number", 5).id(12, 3196197907051071803L).flags(4);
        entityBuilder.property("subNumber", 5).id(13, 7948651259210565728L).flags(2);
        entityBuilder.property("nextAvailable", 5).id(14, 8681368863510326083L).flags(2);
        entityBuilder.property("points", 5).id(15, 5908539366155631813L).flags(2);
        entityBuilder.property("checkInType", 5).id(16, 1514215620664551600L).flags(2);
        entityBuilder.property("password", 9).id(17, 8996659882956654633L);
        entityBuilder.property("indoorFloorId", 5).id(18, 9095616736567074603L).flags(2);
        entityBuilder.property("checkedIn", 1).id(19, 4388185610038677773L).flags(4);
        entityBuilder.property("hide", 1).id(20, 131837132527844715L).flags(4);
        entityBuilder.property("tries", 5).id(21, 7728042948035212225L).flags(2);
        entityBuilder.property("answerTimeLimit", 5).id(22, 4011065079189669437L).flags(4);
        entityBuilder.property("questCheckinTimeStamp", 6).id(23, 8536124655481488915L).flags(4);
        entityBuilder.property("questCheckinTimeDate", 10).id(24, 4680269029317122340L);
        entityBuilder.property("arRemoteId", 9).id(25, 2519854054597010396L);
        entityBuilder.property("bilder", 9).id(26, 190119002646026214L);
        entityBuilder.property("lat", 9).id(27, 2774010615733859370L);
        entityBuilder.property("lon", 9).id(28, 3133762847101967168L);
        entityBuilder.property("map_lat", 8).id(29, 553816871284852439L).flags(2);
        entityBuilder.property("map_lon", 8).id(30, 68091181973655020L).flags(2);
        entityBuilder.property("distance", 7).id(31, 4864649803998831641L).flags(2);
        entityBuilder.property("range", 5).id(32, 4983155978899450667L).flags(4);
        entityBuilder.property("ibeacons", 9).id(33, 1701294543468577891L);
        entityBuilder.property("validBeaconDistance", 1).id(34, 6686275324227668708L).flags(4);
        entityBuilder.property("questId", 6).id(35, 3644550276697401627L).flags(4);
        // The only property built with a target entity, "QuestDB", and a target name, "questDB";
        // its index id pair is the one named by lastIndexId above.
        entityBuilder.property("questDBId", "QuestDB", "questDB", 11).id(36, 1743098541591437424L).flags(1548).indexId(1, 3443294219300000200L);
        entityBuilder.entityDone();

        // Serializes the whole model into the byte array that builder() hands to BoxStoreBuilder.
        return modelBuilder.build();
    }
}
